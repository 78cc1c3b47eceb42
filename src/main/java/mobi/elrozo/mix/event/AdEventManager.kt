/*
 * Records ad lifecycle events in three ways: last-event timestamps in memory, persisted counters,
 * and analytics events. Timestamps are written at once on the caller's thread; counters and
 * analytics are handled later in an IO coroutine on AppScope. Daily counters come from a factory
 * tied to the install-days tag and are refreshed before each use, so they restart when that tag
 * changes. Lifetime counters carry a "T" segment and are never refreshed. The getters rebuild the
 * same key strings the writers use, with "N" in place of any unused part. initialize must run
 * before addEvent or any daily getter.
 */
package mobi.elrozo.mix.event

import android.content.Context
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mobi.elrozo.livemit.libs.Analytics
import mobi.elrozo.livemit.libs.AppScope
import mobi.elrozo.livemit.libs.CounterFactory
import mobi.elrozo.mix.config.AdvertConfig
import mobi.elrozo.mix.config.info.AdEvent.EventType
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import mobi.elrozo.mix.config.info.AdRevenueValue
import mobi.elrozo.toolkit.config.Configs

object AdEventManager {


    /**
     * lateinit: reading it before initialize throws instead of falling back to a default factory.
     */
    private lateinit var dayCounterFactory: CounterFactory

    /**
     * Lifetime counters, built without a tag supplier; nothing here refreshes them, so they only
     * grow.
     */
    private val counterFactory = CounterFactory()

    /** When an event last happened, by "event.group.type" and "event.N.type"; kept in memory. */
    private val lastTimes = ConcurrentHashMap<String, Long>()

    fun initialize(context: Context) {
        // The install-days tag supplier is what daily counters compare against in refresh().
        dayCounterFactory = CounterFactory(Configs.getOrCreate(context)::installDaysTag)
    }

    fun addEvent(
        eventType: EventType,
        adParameter: AdParameter,
        adOptions: AdOptions,
        errorMsg:String? = null,
    ) {
        // Runs before launch, so it never waits on the IO dispatcher.
        recordTime(eventType, adParameter)
        AppScope.launch(Dispatchers.IO) {
            when (eventType) {
                // Each of these events updates three daily counters and three lifetime counters.
                // For example, a click with group g1, type banner and code c1 writes the daily
                // keys "E_AD_CLICK.N.N.c1", "E_AD_CLICK.g1.banner.N" and "E_AD_CLICK.N.banner.N".
                // The lifetime keys are the same with "T" after the event name. Only these three
                // groupings are counted, so a getter asked for any other combination reads a
                // counter that this method does not increment.
                EventType.E_AD_LOAD, EventType.E_AD_SHOW, EventType.E_AD_SHOW_REUSABLE, EventType.E_AD_CLICK -> {
                    //点击 加载 展示次数相加
                    dayCounterFactory.get("${eventType.name}.N.N.${adParameter.code}").refresh()
                        .increment()
                    //天计数
                    dayCounterFactory.get("${eventType.name}.${adParameter.group}.${adParameter.type}.N")
                        .refresh().increment()
                    // Each daily counter is refreshed before it is incremented. That way a count
                    // left from an earlier tag is zeroed first, not added to.
                    dayCounterFactory.get("${eventType.name}.N.${adParameter.type}.N").refresh()
                        .increment()

                    //总数
                    counterFactory.get("${eventType.name}.T.${adParameter.group}.${adParameter.type}.N")
                        .increment()
                    // Lifetime counters skip refresh, so they keep counting across tags.
                    counterFactory.get("${eventType.name}.T.N.${adParameter.type}.N")
                        .increment()
                    counterFactory.get("${eventType.name}.T.N.N.${adParameter.code}").increment()

                }

                // Closes are counted only as a lifetime total by type, which is the key
                // getCloseCount reads.
                EventType.E_AD_CLOSE -> {
                    counterFactory.get("${eventType.name}.T.N.${adParameter.type}.N").increment()
                }

                else -> {

                }
            }
            // Checked inside the coroutine, so the setting is read when the job runs, not when
            // addEvent is called.
            if (AdvertConfig.isEventReportEnabled()) {
                when (eventType) {
                    // E_AD_LOAD marks the request ("admit_ad_query"). The load result is logged
                    // separately under "admit_ad_load".
                    EventType.E_AD_LOAD -> {
                        Analytics.logEvent("admit_ad_query", Bundle().apply {
                            putString("ad_platform", adParameter.group)
                            putString("ad_format", adParameter.type)
                            putString("ad_unit_name", adParameter.code)
                            putString("ad_source", adOptions.adNetwork)
                            putString("ad_placement", adOptions.placement)
                        })
                    }

                    EventType.E_AD_CLICK -> {
                        Analytics.logEvent("admit_ad_click", Bundle().apply {
                            putString("ad_platform", adParameter.group)
                            putString("ad_format", adParameter.type)
                            putString("ad_unit_name", adParameter.code)
                            putString("ad_source", adOptions.adNetwork)
                            putString("ad_placement", adOptions.placement)
                        })
                    }

                    // Shows and show failures share "admit_ad_impression", told apart by success
                    // being 1 or 0. A reused show gets its own event name.
                    EventType.E_AD_SHOW -> {
                        Analytics.logEvent("admit_ad_impression", Bundle().apply {
                            putString("ad_platform", adParameter.group)
                            putString("ad_format", adParameter.type)
                            putString("ad_unit_name", adParameter.code)
                            putString("ad_source", adOptions.adNetwork)
                            putString("ad_placement", adOptions.placement)
                            putInt("success", 1)
                        })
                    }

                    EventType.E_AD_SHOW_REUSABLE -> {
                        Analytics.logEvent("admit_ad_re_impression", Bundle().apply {
                            putString("ad_platform", adParameter.group)
                            putString("ad_format", adParameter.type)
                            putString("ad_unit_name", adParameter.code)
                            putString("ad_source", adOptions.adNetwork)
                            putString("ad_placement", adOptions.placement)
                            putInt("success", 1)
                        })
                    }

                    // Success and failure of a load share "admit_ad_load", with success set to 1
                    // or 0. Both carry the load latency from adOptions.
                    EventType.E_AD_LOAD_SUCCESS -> {
                        Analytics.logEvent("admit_ad_load", Bundle().apply {
                            putString("ad_platform", adParameter.group)
                            putString("ad_format", adParameter.type)
                            putString("ad_unit_name", adParameter.code)
                            putString("ad_source", adOptions.adNetwork)
                            putString("ad_placement", adOptions.placement)
                            putLong("latency_millis", adOptions.loadLatencyMillis)
                            putInt("success", 1)
                        })
                    }

                    EventType.E_AD_LOAD_FAIL -> {
                        val bundle = Bundle().apply {
                                putString("ad_platform", adParameter.group)
                                putString("ad_format", adParameter.type)
                                putString("ad_unit_name", adParameter.code)
                                putString("ad_source", adOptions.adNetwork)
                                putString("ad_placement", adOptions.placement)
                                putLong("latency_millis", adOptions.loadLatencyMillis)
                                putInt("success", 0)
                            }
                        // p_ad_error is added only when a message was given, so it is absent from
                        // the bundle otherwise.
                        if (errorMsg != null) {
                            bundle.putString("p_ad_error", errorMsg)
                        }
                        Analytics.logEvent("admit_ad_load", bundle)
                    }

                    EventType.E_AD_SHOW_FAIL -> {
                        Analytics.logEvent("admit_ad_impression", Bundle().apply {
                            putString("ad_platform", adParameter.group)
                            putString("ad_format", adParameter.type)
                            putString("ad_unit_name", adParameter.code)
                            putString("ad_source", adOptions.adNetwork)
                            putString("ad_placement", adOptions.placement)
                            putInt("success", 0)
                        })
                    }

                    else -> {}
                }
            }
        }

    }

    /** The times are stored at once, so a cooldown check right after the event already sees it. */
    private fun recordTime(eventType: EventType, adParameter: AdParameter) {
        // Reused shows are stored under E_AD_SHOW, so getLastShowTime covers both kinds. Event
        // types not listed return without recording a time.
        val name = when (eventType) {
            EventType.E_AD_LOAD, EventType.E_AD_CLOSE -> eventType.name
            EventType.E_AD_SHOW, EventType.E_AD_SHOW_REUSABLE -> EventType.E_AD_SHOW.name
            else -> return
        }
        val now = System.currentTimeMillis()
        // Two keys are written per event: one with the real group and one with "N" for the group.
        // For example, a banner show in group g1 sets both "E_AD_SHOW.g1.banner" and
        // "E_AD_SHOW.N.banner" to the same time.
        lastTimes["$name.${adParameter.group}.${adParameter.type}"] = now
        lastTimes["$name.N.${adParameter.type}"] = now
    }

    /** Epoch ms of the last load started for the group and type ("N": any group), or 0. */
    fun getLastLoadTime(group: String = "N", type: String = "N"): Long =
        lastTimes["${EventType.E_AD_LOAD.name}.$group.$type"] ?: 0L

    /** Epoch ms of the last show, reused units included, for the group and type ("N": any group), or 0. */
    fun getLastShowTime(group: String = "N", type: String = "N"): Long =
        lastTimes["${EventType.E_AD_SHOW.name}.$group.$type"] ?: 0L

    /** Epoch ms of the last close of the type, or 0. */
    fun getLastCloseTime(type: String): Long = lastTimes["${EventType.E_AD_CLOSE.name}.N.$type"] ?: 0L

    /**
     * Paid events only go to analytics; no counter or timestamp is touched.
     */
    fun addPaidEvent(adParameter:AdParameter,tag:String,adRevenueValue: AdRevenueValue) {

        // Unlike addEvent, the setting is checked before launching, so nothing is queued when
        // reporting is off.
        if (!AdvertConfig.isEventReportEnabled()){
            return
        }

        AppScope.launch(Dispatchers.IO) {

            val bundle = Bundle().apply {
                putString("ad_platform", adParameter.group)
                putString("ad_unit_id", adRevenueValue.adUnitId)
                putString("ad_format", adRevenueValue.adFormat)
                putString("ad_placement", adRevenueValue.placement)
                putString("p_ad_test_name", adRevenueValue.testName)
                putString("p_ad_country_code", adRevenueValue.countryCode)
                putString("p_ad_response_id", adRevenueValue.responseId)
                putString("p_ad_network_name", adRevenueValue.networkName)
                putString("p_ad_source_id", adRevenueValue.adSourceId)
                putString("p_ad_source_name", adRevenueValue.adSourceName)
                putString("p_ad_source_instance_id", adRevenueValue.adSourceInstanceId)
                putString("p_ad_source_instance_name", adRevenueValue.adSourceInstanceName)
                putLong("p_ad_latency_millis", adRevenueValue.latencyMillis)
                putDouble("p_ad_ecpm", adRevenueValue.ecpm)
                putDouble("value", adRevenueValue.revenue)
                putString("currency", adRevenueValue.currencyCode)
                // Sends the enum constant's name as the precision value.
                putString("precision_type", adRevenueValue.precisionType.name)
            }

            Analytics.logEvent("admit_ad_paid", bundle)
        }
    }

    /**
     * 获取当天点击广告次数
     */
    fun getDailyClickCount(
        group: String = "N",
        type: String = "N",
        code: String = "N",
    ): Long {
        // Reads the daily key, which has no "T" segment. Refresh comes first, so a count kept
        // under an earlier tag is reset and reported as 0.
        return dayCounterFactory.get("${EventType.E_AD_CLICK.name}.$group.${type}.${code}")
            .refresh().mCount
    }

    fun getCloseCount(type: String): Long {
        // Lifetime total of closes for the type, written only by the E_AD_CLOSE branch of
        // addEvent.
        return counterFactory.get("${EventType.E_AD_CLOSE.name}.T.N.${type}.N").mCount
    }

    /**
     * 获取当天加载广告次数
     */
    fun getDailyLoadCount(group: String = "N",
                          type: String = "N",
                          code: String = "N"): Long {
        // Same as the daily click count, but for load requests (E_AD_LOAD), not successful loads.
        return dayCounterFactory.get("${EventType.E_AD_LOAD.name}.${group}.${type}.${code}")
            .refresh().mCount
    }

    fun getLoadCount(
        group: String = "N",
        type: String = "N",
        code: String = "N"
    ): Long {
        // Lifetime load count. Only the group+type, type-only and code-only shapes written by
        // addEvent hold values.
        return counterFactory.get("${EventType.E_AD_LOAD.name}.T.${group}.${type}.${code}").mCount
    }

    fun getShowCount(
        group: String = "N",
        type: String = "N",
        code: String = "N"
    ): Long {
        // Counter keys use the event's own name, so reused shows are counted apart under
        // E_AD_SHOW_REUSABLE and are not included here. This differs from getLastShowTime.
        return counterFactory.get("${EventType.E_AD_SHOW.name}.T.${group}.${type}.${code}").mCount
    }

}
