/*
 * An abstract per-group ad handler, plus one static registry that every group handler shares. Show
 * and create calls first check the platform switch and reshow cooldown, then whether the ad is
 * ready, and then hand off to subclass hooks. Loading flows from helper.loadAds or helper.loadAd
 * through the type-level limits and parameter selection to each group's loadParameter. That call
 * queues a Task on the type's TaskConsole, and the Task runs the per-platform and per-parameter
 * checks before calling onLoadAd. The ad SDK's callbacks come back through
 * BaseAdvertHandlerListenerImpl, which updates error counts, completes the console task, records
 * events, notifies matching screen listeners and may reload. The handlers, errorCounts and
 * listeners maps live in the companion, so every handler reads and writes the same state.
 */
package mobi.elrozo.mix.handler.impl

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.annotation.Keep
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.min
import kotlin.math.pow
import mobi.elrozo.livemit.libs.AdEventListener
import mobi.elrozo.livemit.libs.AdHandlerContract
import mobi.elrozo.livemit.libs.AdInfo
import mobi.elrozo.livemit.libs.AdLifecycleListener
import mobi.elrozo.livemit.libs.AdLogger
import mobi.elrozo.livemit.libs.AdShowingState
import mobi.elrozo.livemit.libs.AdUnitListener
import mobi.elrozo.livemit.libs.AppScope
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.livemit.libs.NetworkUtil
import mobi.elrozo.mix.activities.AdmitFullScreenActivity
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdEvent
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdRevenueValue
import mobi.elrozo.mix.config.platform.PlatformConfig
import mobi.elrozo.mix.event.AdEventManager
import mobi.elrozo.mix.handler.BaseAdHandler
import mobi.elrozo.mix.helpers.TaskConsole
import mobi.elrozo.mix.helpers.TaskConsoleManager
import mobi.elrozo.toolkit.core.FlowBus

/**
 * One instance is kept per group in the handlers map, and getOrCreateHandler builds it. It holds
 * the most recent activity that is not excluded, and only through a weak reference.
 */
abstract class AdvertHandler(activity: Activity) : AdHandlerContract, AdLifecycleListener {

    val uuid = UUID.randomUUID().toString()
    /**
     * Replaced by updateActivity and onRestart. It is read by Task.onStart, onAdLoadFailed and
     * reloadAd, and get() returns null once the activity has been collected.
     */
    private var activityRef = WeakReference(activity)

    /**
     * This is the key for the shared listeners map. notifyListeners and onAdClosed compare it with
     * options.activityName to tell whether an event belongs to the current screen.
     */
    private var tag: String = activity.javaClass.simpleName//当前 activity 的 tag

    /**
     * show Ad
     */
    open fun showAdParameter(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean {
        // The platform check comes first, so a type that is switched off or still cooling down
        // returns false without the cache being asked.
        if (!isAvailableShowPlatform(parameter)) {
            handlerLog.d("[showAdParameter][$parameter] false")
            return false
        }
        // The method returns true as soon as onShowAd is called, so the result means the show was
        // handed off, and anything onShowAd reports is not checked.
        if (isAdReady(parameter)) {//广告缓存是否满足展示条件
            handlerLog.d("[showAdParameter][${parameter.group}][${parameter.type}]:${parameter.code}")
            onShowAd(activity, adOptions, parameter)
            return true
        }
        return false
    }

    /**
     * show Native
     */
    open fun showNative(
        activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup
    ): Boolean {
        if (!isAvailableShowPlatform(parameter)) return false
        if (!isAdReady(parameter)) return false//广告缓存是否满足展示条件

        handlerLog.d("[showNative][${parameter.group}][${parameter.type}]:${parameter.code}")
        // Unlike showAdParameter and showSplash, this returns whatever the subclass hook reports.
        return onShowNative(activity, adOptions, parameter, parent)
    }

    /**
     * show NativeBanner
     */
    open fun showNativeBanner(
        activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup
    ): Boolean {
        if (!isAvailableShowPlatform(parameter)) return false
        if (!isAdReady(parameter)) return false//广告缓存是否满足展示条件

        handlerLog.d("[showNativeBanner][${parameter.group}][${parameter.type}]:${parameter.code}")
        return onShowNativeBanner(activity, adOptions, parameter, parent)
    }

    /**
     * show Splash
     */
    open fun showSplash(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean {
        if (!isAvailableShowPlatform(parameter)) return false
        if (!isAdReady(parameter)) return false//广告缓存是否满足展示条件

        handlerLog.d("[showSplash][${parameter.group}][${parameter.type}]:${parameter.code}")
        onShowSplash(activity, adOptions, parameter)
        return true
    }

    /**
     * Create Banner
     */
    open fun createBanner(
        activity: Activity, adOptions: AdOptions, parameter: AdParameter, parent: ViewGroup
    ): Boolean {
        // Banners skip isAdReady, so only the platform switch and reshow cooldown can stop
        // creation.
        if (!isAvailableShowPlatform(parameter)) return false

        handlerLog.d("[createBanner Parameter][${parameter.group}][${parameter.type}]:${parameter.code}")
        return onCreateBanner(activity, adOptions, parameter, parent)
    }

    /**
     * Create Ads
     */
    private fun createAds(activity: Activity, adOptions: AdOptions, parameter: AdParameter): Boolean {
        // The base timeout picks the growth mode. With 2, it is 2^(tier+1) seconds: tier 0 gives 2
        // s, tier 2 gives 8 s, and tier 3 gives 16 s, which is capped to 15 s. With 3, it is 3 ×
        // (tier + 1) s, so tier 0 gives 3 s. Above 3, it is base + tier − 1 seconds, so base 5 at
        // tier 1 gives 5 s. Any other base uses 6 + tier seconds. Every branch is capped at 15000
        // ms.
        val taskTimeout = when {
            adConfig.adRules.getTimeoutBasicSeconds() == 2 ->// 如果基础广告超时为2秒则实现EXPONENT增长模式
                min(15000L, 2.0.pow(parameter.tier + 1.0).toLong() * 1000L)
            adConfig.adRules.getTimeoutBasicSeconds() == 3 ->// 如果基础广告超时为3秒则实现LINEAR增长模式
                min(15000L, adConfig.adRules.getTimeoutBasicSeconds() * (parameter.tier + 1) * 1000L)
            adConfig.adRules.getTimeoutBasicSeconds() > 3 -> min(15000L, (adConfig.adRules.getTimeoutBasicSeconds() + parameter.tier - 1) * 1000L)
            else -> min(15000L, (6 + parameter.tier) * 1000L)
        }

        // The task keeps this handler so that onStart can prefer it, and it falls back to the
        // group's registered handler when this handler's activity is gone.
        val task = AdvertHandlerHelper.Task(this, parameter, adOptions).apply {
            timeout = taskTimeout
        }

        // There is one console per ad type. The task is later completed by code from onStart's
        // rejection paths or from the load callbacks.
        return TaskConsoleManager.getConsole(parameter.type).addTask(task)
    }

    /**
     * Update the current Activity
     */
    private fun updateActivity(activity: Activity, base: AdEventListener) {
        // The full-screen ad activity never replaces activityRef or tag, so the handler keeps
        // pointing at the screen behind the ad, and no listener is registered for that activity.
        if (excludedActivities.contains(activity.javaClass)) return

        activityRef = WeakReference(activity)
        tag = activity.javaClass.simpleName
        // The key is the class's simple name, and the map is shared by all handlers, so a newer
        // screen of the same class replaces the older screen's listener.
        listeners[tag] = base
    }

    @Keep
    fun getTag() = tag

    private fun buildAdInfo(parameter: AdParameter, adOptions: AdOptions): AdInfo {
        return helper.createAdInfo(platformConfig(), parameter, adOptions)
    }

    @Keep
    override fun onCreate(activity: Activity, listener: AdEventListener) {
        updateActivity(activity, listener)
    }

    @Keep
    override fun onDestroy(activity: Activity) {
        // This removes the listener by the same simple-name key that updateActivity used, but
        // leaves activityRef and tag as they were.
        super<AdHandlerContract>.onDestroy(activity)
        listeners.remove(activity.javaClass.simpleName)
    }

    @Keep
    override fun onPause(activity: Activity) {
        super<AdHandlerContract>.onPause(activity)
    }

    @Keep
    override fun onRestart(activity: Activity) {
        // The reference and tag are refreshed here, but the listener is not registered again. The
        // entry from onCreate stays until onDestroy removes it.
        if (excludedActivities.contains(activity.javaClass)) return

        activityRef = WeakReference(activity)
        tag = activity.javaClass.simpleName
    }

    @Keep
    override fun onResume(activity: Activity) {
        super<AdHandlerContract>.onResume(activity)
    }

    fun countAvailable(type: String, vararg tiers: Int): Int {
        // This counts this platform's parameters of the type whose ad is ready. With tiers (0, 1),
        // a parameter at tier 2 is skipped, and with no tiers every tier is counted.
        var counter = 0
        for (parameter in platformConfig().filterAds(type)) {
            if (tiers.isNotEmpty() && tiers.contains(parameter.tier).not()) continue
            if (isAdReady(parameter)) counter++
        }
        return counter
    }

    open fun isAvailableLoadParameter(adParameter: AdParameter): Boolean {
        val group = platformConfig().group
        val code = adParameter.code
        // Load errors are counted under the key "group-code" and compared with maxErrorNum.
        val errorCounterCheck = helper.isAvailableErrorCount(group, code)
        // maxLoadCounter is used here as a daily load cap for this code, and zero or negative means no
        // cap. The result is false whenever the error check fails, so this one value covers both
        // checks.
        val loadCounterCheck = errorCounterCheck && adParameter.maxLoadCounter.let { counter ->
            counter <= 0 || counter > AdEventManager.getDailyLoadCount(code = code)
        }
        handlerLog.d("AdvertHandler", "isAvailableLoadParameter[AdParameter]", null,
            "校验是否可以加载[$adParameter] isAvailableError:$errorCounterCheck, isAvailableLoadCounter:$loadCounterCheck"
        )
        return loadCounterCheck
    }

    open fun isAvailableLoadPlatform(adParameter: AdParameter, adOptions: AdOptions): Boolean {
        val adType = adParameter.type
        val platformConfig = platformConfig()
        val group = platformConfig.group
        // Each later check runs only if every earlier one passed: the switch, the daily load cap,
        // the reload cooldown, the daily click cap and the fill cap. A cap of zero or less turns
        // that check off.
        var available = platformConfig.isSwitchOn(adType)

        available = available && run {
            val maxLoadCounter = platformConfig.getMaxLoadCounter(adType)
            maxLoadCounter <= 0 || maxLoadCounter > AdEventManager.getDailyLoadCount(group, adType)
        }//广告平台当日的加载次数

        // The elapsed time must be strictly greater than the cooldown. With reloadCool 30 and the
        // last load 20 s ago, 20000 > 30000 is false, so loading is refused.
        available = available && run {
            val reloadCool = platformConfig.getReloadCoolSeconds(adType)
            reloadCool <= 0 || System.currentTimeMillis() - AdEventManager.getLastLoadTime(group, adType) > reloadCool * 1000//平台+类型的 最近一次加载时间
        }

        available = available && run {
            val maxClickCounter = platformConfig.getMaxClickCounter(adType)
            maxClickCounter <= 0 || maxClickCounter > AdEventManager.getDailyClickCount(group, adType)
        }//广告平台当日的点击次数

        available = available && run {
            val maxCounter = platformConfig.getMaxFill(adType)//广告平台缓存数量小于限制则满足
            // Only this handler's ready ads of the type are counted here. isNotFillMax, by
            // contrast, sums across all groups.
            maxCounter <= 0 || countAvailable(adType) < maxCounter
        }

        return available
    }

    open fun isAvailableShowPlatform(adParameter: AdParameter): Boolean {
        val platformConfig = platformConfig()
        val group = platformConfig.group
        val adType = adParameter.type
        val reshowCoolSeconds = platformConfig.getReshowCoolSeconds(adType)

        // A type that is switched off fails whatever the cooldown. With reshowCoolSeconds 10 and
        // the last show exactly 10000 ms ago, the check fails, because the comparison is strictly
        // greater.
        val reshowCoolSecondsCheck = platformConfig.isSwitchOn(adType).let { enable ->
            enable && (reshowCoolSeconds <= 0 || System.currentTimeMillis() - AdEventManager.getLastShowTime(group, adType) > reshowCoolSeconds * 1000L)//平台+类型的 最近一次展示时间
        }


        handlerLog.d("AdvertHandler", "isAvailableShowPlatform[广告平台:展示冷却时间]", null,
            "校验是否可以展示[$group-$adType] reshowCoolSeconds:$reshowCoolSeconds, isAvailableReshowCoolSeconds:$reshowCoolSecondsCheck"
        )
        return reshowCoolSecondsCheck
    }

    open fun isAvailableShow(adParameter: AdParameter): Boolean {
        // Readiness is checked first, so the logging platform check runs only for ready ads.
        return isAdReady(adParameter) && isAvailableShowPlatform(adParameter)
    }

    /**
     * Only listeners whose activity name equals options.activityName receive the block. logActivity
     * affects logging only.
     */
    private fun notifyListeners(logActivity: Boolean, options: AdOptions, block: (AdEventListener) -> Unit) {
        // Every handler walks the same shared map, so a listener of a screen that is not in front
        // still receives events whose activityName names it.
        listeners.values.forEach {
            val activityName = it.getActivityName()
            if (activityName == options.activityName) {
                if (logActivity) {
                    if (activityName == getTag()) {
                        DebugLog.log("广告事件监听器是当前激活activity ~~")
                    } else {
                        DebugLog.log("广告事件监听器非当前激活activity !!")
                    }
                }
                block(it)
            }
        }
    }

    open fun loadParameter(activity: Activity, adOptions: AdOptions, adParameter: AdParameter): Boolean {
        // This only queues a task. The SDK load happens when the console starts the task and every
        // check in onStart passes.
        return createAds(activity, adOptions, adParameter)
    }

    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//
    //======================================= 广告管理器-辅助 =============================================================================//

    class AdvertHandlerHelper {
        fun createAdInfo(config: PlatformConfig, adParameter: AdParameter, adOptions: AdOptions): AdInfo {
            // Copies the parameter's identity fields and the placement into the AdInfo that
            // listeners and FlowBus receive.
            return AdInfo(adParameter.code, adParameter.type, adParameter.group, adParameter.tier, adOptions.placement)
        }

        fun incrementErrorCount(key: String) {
            // Keys have the form "group-code". A count rises only on a failure while the network
            // is connected, and onAdLoaded clears it.
            errorCounts[key] = (errorCounts[key] ?: 0) + 1
        }

        fun getErrorCount(key: String): Int {
            return errorCounts[key] ?: 0
        }

        fun clearErrorCount(key: String) {
            errorCounts.remove(key)
        }

        fun isAvailableErrorCount(group: String, code: String): Boolean {
            // With maxErrorNum 3, a code with 2 errors may load and one with 3 may not. Only
            // clearErrorCount brings it back below the limit.
            return getErrorCount("$group-$code") < adConfig.adRules.getMaxErrorNum()
        }

        fun getHandler(group: String): AdvertHandler? {
            return handlers[group]
        }

        fun getOrCreateHandler(group: String, activity: Activity): AdvertHandler? {
            // If BaseAdHandler.createHandler returns null, nothing is cached and null is returned,
            // so the next call tries again.
            var adHandler = getHandler(group)
            if (adHandler == null) {
                val baseAdHandler = BaseAdHandler.createHandler(group)
                if (baseAdHandler != null) {
                    adHandler = AdvertHandlerImpl(activity, baseAdHandler)
                    // The listener is registered on the base handler so that SDK callbacks reach
                    // this wrapper's listeners and the shared counters.
                    baseAdHandler.registerBaseAdvertHandlerListener(BaseAdvertHandlerListenerImpl(adHandler, group))
                    handlers[group] = adHandler
                }
            }
            return adHandler
        }

        fun countAllAvailable(type: String, vararg tier: Int): Int {
            var counter = 0
            // This sums countAvailable over every registered group and passes the tier filter on
            // unchanged.
            handlers.keys.forEach { name ->
                getHandler(name)?.also {
                    counter += it.countAvailable(type, *tier)
                }
            }
            return counter
        }

        private fun isAvailableLoadHandler(type: String): Boolean {
            val maxLoadCounter = adConfig.getMaxLoadCounter(type)
            val switchOn = adConfig.isAdTypeEnabled(type)
            // This is the type-level gate from the global config. The type must be enabled, and
            // its daily loads across all groups must stay under the cap, where zero or less means
            // no cap.
            val available = switchOn && (maxLoadCounter <= 0 || maxLoadCounter > AdEventManager.getDailyLoadCount(type = type))
            if (!available) {
                handlerLog.d("AdvertHandlerHelper", "isAvailableLoadHandler", null, "Manager校验[$type] 校验是否可以加载 switch:$switchOn, ,maxLoadCounter:${maxLoadCounter}" + " , isAvailable:false")
                return false
            }

            val notFillMax = isNotFillMax(type)
            handlerLog.d("AdvertHandlerHelper", "isAvailableLoadHandler", null, "Manager校验[$type] 校验是否可以加载 switch:true, ,maxLoadCounter:${maxLoadCounter}" + " , isAvailable:true, notFillMax:$notFillMax")

            return notFillMax
        }

        private fun isNotFillMax(type: String): Boolean {
            val maxCounter = adConfig.getMaxFill(type)

            // Only a negative cap turns this check off. With a cap of 0, no count is below it, so
            // loading is refused.
            return maxCounter < 0 || if (adConfig.isEcpmMode) {
                countAllAvailable(type) < maxCounter
            } else {
                countAllAvailable(type) < maxCounter
            }
        }

        fun isAvailableLoadTier(adParameter: AdParameter): Boolean {
            // A tier may load only while no group holds a ready ad of the same type and tier.
            return countAllAvailable(adParameter.type, adParameter.tier) == 0
        }

        fun isAvailableReloadCool(adOptions: AdOptions): Boolean {
            val reshowCoolSeconds = adConfig.getReshowCoolSeconds(adOptions.type)
            // This uses the last show of the type across all groups, where isAvailableShowPlatform
            // looks at one group.
            return adConfig.isAdTypeEnabled(adOptions.type) && (reshowCoolSeconds <= 0 || System.currentTimeMillis() - AdEventManager.getLastShowTime(type = adOptions.type) >= reshowCoolSeconds * 1000)
        }

        fun loadAds(
            activity: Activity,
            placement: String,
            adTypes: Array<String>,
            adHandlerSupplier: (String) -> AdvertHandler?
        ): Boolean {
            var loadAd = false
            // An empty array falls back to the app-open, native and interstitial types.
            val types = adTypes.ifEmpty { arrayOf("APP_OPEN_AD", "NATIVE", "INTERSTITIAL") }
            for (adType in types) {
                val canLoad = isAvailableLoadHandler(adType)
                val autoLoad = if (canLoad) {
                    val adOptions = AdOptions.getFactory().createOptionsForType(activity, adType, placement)
                    val adParameters = adConfig.selectParameters(true, adOptions)
                    AdvertConfig.assignParameter(adParameters) { parameter ->
                        adHandlerSupplier(parameter.group)?.loadParameter(activity, adOptions, parameter) ?: false
                    }
                } else {
                    handlerLog.d("$adType ad can't loadAd, isAvailableLoadHandler false")
                    false
                }

                // autoLoad is computed before the OR, so every type is tried, and the result is
                // true if any type's assignment returned true.
                loadAd = loadAd || autoLoad
            }

            return loadAd
        }

        fun loadAd(activity: Activity, adOptions: AdOptions, adHandlerSupplier: (String) -> AdvertHandler?): Boolean {
            val isAvailableLoadHandler = isAvailableLoadHandler(adOptions.type)
            return isAvailableLoadHandler && run {
                // The result is false without any parameter selection when the type-level gate
                // fails.
                val adParameters = adConfig.selectParameters(false, adOptions)
                AdvertConfig.assignParameter(adParameters) { parameter ->
                    adHandlerSupplier(parameter.group)?.loadParameter(activity, adOptions, parameter) ?: false
                }
            }
        }

        fun initBaseHandler(application: Context, group: String) {
            BaseAdHandler.initialize(group, application)
        }

        /** Log text for a unit's status ("code-tier"), with the load errors counted for its code. */
        fun statusMsg(status: String): String {
            // For "abc-2" the code is "abc", and the counts under "g1-abc" and "g2-abc" are
            // summed.
            val code = status.substringBeforeLast('-')
            return "$status errors:${errorCounts.filterKeys { it.endsWith("-$code") }.values.sum()}"
        }

        /** Log text: the groups that hold a ready ad of the type. */
        fun getAdxName(adType: String): String =
            handlers.filterValues { it.countAvailable(adType) > 0 }.keys.joinToString(",")

        /**
         * group, type and code in the body come from TaskConsole.Task. tag is captured at
         * creation, so logs show the screen that was current when the task was queued.
         */
        class Task(private val adHandler: AdvertHandler, val parameter: AdParameter, val adOptions: AdOptions) : TaskConsole.Task(parameter) {

            val tag = adHandler.getTag()

            override fun onStart() {
                // The queuing handler is used while its activity is alive. Otherwise the group's
                // registered handler is used, which may be this same object with the same dead
                // activity.
                val handler = adHandler.activityRef.get()?.let { activity ->
                    if (activity.isFinishing || activity.isDestroyed) {
                        null
                    } else {
                        adHandler
                    }
                }.let { adHandler ->
                    adHandler ?: helper.getHandler(group)
                }
                // The activity is read again from the chosen handler, because it may differ from
                // the one checked above.
                val activity = handler?.activityRef?.get()

                if (handler != null && activity != null) {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        // All four checks are computed, not short-circuited, so the rejection log
                        // can show every result.
                        val load = handler.isAdReady(parameter).not()// 未加载
                        val loadTier = helper.isAvailableLoadTier(parameter)// 未达到 层级缓存数量
                        val adCounterCheck = handler.isAvailableLoadPlatform(parameter, adOptions)// 校验触发次数
                        val adParameterCheck = handler.isAvailableLoadParameter(parameter)// 校验广告当日请求次数
                        if (load && loadTier && adCounterCheck && adParameterCheck) {
                            // The console task is left open here. onAdLoaded or onAdLoadFailed
                            // completes it by code.
                            handler.onLoadAd(activity, adOptions, parameter)// 执行加载
                            AdvertConfig.instance.nextCounter(parameter.type, parameter.tier)
                            AdEventManager.addEvent(AdEvent.EventType.E_AD_LOAD, parameter, adOptions)
                        } else {
                            // A rejected task is completed at once, so the console does not hold
                            // it open.
                            TaskConsoleManager.getConsole(type).completeTask(code)
                            taskLog.d(
                                "[TaskConsole] can't load -> ${activity.javaClass.simpleName}" +
                                        "isFinishing:${activity.isFinishing}  ,tag:$tag ,placement:${adOptions.placement}, type:${parameter.type}" +
                                        " ,notFillAd:$load , isAvailableLoadTier=$loadTier , isAvailableLoadPlatform=$adCounterCheck ,isAvailableLoadParameter=$adParameterCheck"
                            )
                        }
                    } else {
                        TaskConsoleManager.getConsole(type).completeTask(code)
                        taskLog.d("[TaskConsole] can't load -> activity:null  ,tag:$tag ,placement:${adOptions.placement}, type:${parameter.type}")
                    }
                } else {
                    TaskConsoleManager.getConsole(type).completeTask(code)
                    taskLog.d("[TaskConsole] can't load -> activity:null  ,tag:$tag ,placement:${adOptions.placement}, type:${parameter.type}")
                }
            }

            override fun onFinish() {
                // A timeout is only logged. No error count is added.
                taskLog.d("[TaskConsole] 超时 timeOut:$tag , $parameter")
            }
        }
    }

    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//
    //======================================= 广告管理器-静态 =============================================================================//

    companion object {
        /**
         * AdvertConfig.instance is read on the first use of adConfig, not when the class loads.
         */
        private val adConfigLazy = lazy {
            AdvertConfig.instance
        }
        val adConfig: AdvertConfig by adConfigLazy
        val handlerLog = AdLogger.of(200)
        val taskLog = AdLogger.of(100)

        val helper = AdvertHandlerHelper()
        /**
         * Keyed by group, and filled only by getOrCreateHandler.
         */
        private val handlers = mutableMapOf<String, AdvertHandler>()//<group, handler>
        val errorCounts = mutableMapOf<String, Int>()//<group-code, error count>
        /**
         * Keyed by the activity's simple class name, and written by updateActivity and onDestroy
         * of every handler.
         */
        private val listeners = mutableMapOf<String, AdEventListener>()
        private val excludedActivities = listOf<Class<out Activity>>(
            AdmitFullScreenActivity::class.java// 全屏广告要用的 Activity 过掉
        )
    }

    /**
     * One listener is made per handler. It turns SDK callbacks into shared state updates, events
     * and notifications for screens.
     */
    class BaseAdvertHandlerListenerImpl(private val adHandler: AdvertHandler, private val group: String) : AdUnitListener {

        override fun onAdClick(options: AdOptions, parameter: AdParameter) {
            val adInfo = adHandler.buildAdInfo(parameter, options)
            // Listeners hear of the click before the click event is recorded.
            adHandler.notifyListeners(true, options) { it.onAdClick(adInfo) }

            AdEventManager.addEvent(AdEvent.EventType.E_AD_CLICK, parameter, options)
        }

        override fun onAdLoaded(options: AdOptions, parameter: AdParameter) {
            val adInfo = adHandler.buildAdInfo(parameter, options)
            adHandler.notifyListeners(false, options) { it.onAdLoad(it.getActivityName() == options.activityName, adInfo) }

            // A success clears the code's error count, so isAvailableErrorCount lets the code load
            // again.
            helper.clearErrorCount("${parameter.group}-${parameter.code}")//清除错误数量
            // The task is completed by code, so the console stops waiting for it.
            TaskConsoleManager.getConsole(parameter.type).completeTask(parameter.code)

            AdEventManager.addEvent(AdEvent.EventType.E_AD_LOAD_SUCCESS, parameter, options)
        }

        override fun onAdShown(options: AdOptions, parameter: AdParameter) {// 展示成功回调
            // Pushed here and popped in onAdClosed, so the showing state is tracked per type.
            AdShowingState.push(parameter.type)
            val adInfo = adHandler.buildAdInfo(parameter, options)

            adHandler.notifyListeners(true, options) { it.onAdShow(adInfo) }

            // Both the global config and this platform's config must enable auto-load on show for
            // a reload to happen.
            if (adConfig.isAutoLoad4Show(options.type) && adHandler.platformConfig().isAutoLoad4Show(options.type)) {// 如果是原生广告类型-->开启了自动加载
                DebugLog.log("Advert 展示事件 => 原生广告类型，开启全平台自动加载，补充广告")
                reloadAd(options, parameter, true)// 展示就补充，而不是点击
            }

            // An ad unit shown with isAdUnitShowOnce records the reusable show event, and any
            // other ad records the plain one.
            val event = if (options.isAdUnitShowOnce) AdEvent.EventType.E_AD_SHOW_REUSABLE else AdEvent.EventType.E_AD_SHOW
            AdEventManager.addEvent(event, parameter, options)
        }

        override fun onAdPaid(adOptions: AdOptions, adParameter: AdParameter, adRevenueValue: AdRevenueValue) {
            AdEventManager.addPaidEvent(adParameter, adOptions.placement, adRevenueValue)
        }

        override fun onAdLoadFailed(options: AdOptions, parameter: AdParameter, msg: String?) {
            // With no live activity, the network counts as disconnected, so offline failures never
            // move a code toward maxErrorNum.
            val connected = adHandler.activityRef.get()?.baseContext?.let { NetworkUtil.isConnected(it) } ?: false
            if (connected) {
                helper.incrementErrorCount("${parameter.group}-${parameter.code}")
            }
            // The task is completed whether or not the error was counted.
            TaskConsoleManager.getConsole(parameter.type).completeTask(parameter.code)

            val adInfo = adHandler.buildAdInfo(parameter, options)
            adHandler.notifyListeners(true, options) { it.onAdLoadFail(adInfo, msg) }
            AdEventManager.addEvent(AdEvent.EventType.E_AD_LOAD_FAIL, parameter, options)
        }

        override fun onAdClosed(options: AdOptions, parameter: AdParameter, isReward: Boolean) {
            AdShowingState.pop(parameter.type)
            // Recorded before the screens hear of the close, so a show they start at once sees it.
            AdEventManager.addEvent(AdEvent.EventType.E_AD_CLOSE, parameter, options)

            val adInfo = adHandler.buildAdInfo(parameter, options)
            adHandler.notifyListeners(true, options) { it.onAdClose(adInfo, isReward) }

            // As on show, both configs must enable auto-load on close.
            if (adConfig.isAutoLoad4Close(options.type) && adHandler.platformConfig().isAutoLoad4Close(options.type)) {// 如果是非原生广告类型-->开启了自动加载
                DebugLog.log("Advert 关闭事件 => 非原生/横幅广告类型，开启全平台自动加载，补充广告")
                reloadAd(options, parameter, true)
            }

            // When the closed ad belongs to a screen other than the current tag, the close is
            // broadcast on a FlowBus channel named after the close event, so that screen can
            // react.
            if (options.activityName != adHandler.getTag()) {
                DebugLog.log("Advert 关闭事件 => 全局通知 非当前激活activity，发送 ~~")
                FlowBus.getOrCreateBus<AdInfo>(AdEvent.EventType.E_AD_CLOSE.name).post(AppScope, adInfo)
            } else {
                DebugLog.log("Advert 关闭事件 => 全局通知 当前激活activity，无需发送 ~~")
            }
        }

        fun reloadAd(adOptions: AdOptions, parameter: AdParameter, allPlatforms: Boolean) {
            when (allPlatforms) {
                // true reloads through helper.loadAd using only groups already registered, while
                // false requeues this one parameter on this handler. Nothing happens when the
                // activity has been collected.
                true -> adHandler.activityRef.get()?.let { activity -> helper.loadAd(activity, adOptions) { name -> helper.getHandler(name) } }
                false -> adHandler.activityRef.get()?.let { activity -> adHandler.loadParameter(activity, adOptions, parameter) }
            }
        }

    }
}
