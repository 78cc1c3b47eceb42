/*
 * Checks that AdEventManager counts ad events per day and in total, keyed by group, type and unit
 * code, and that it stamps load, show and close times. Counting runs in IO coroutines, so the
 * stamps are read right after the events are added, but the counts are read only after
 * AdTestEnv.awaitEvents. The second test drives CounterFactory directly, with a day supplier the
 * test can change.
 */
package mobi.elrozo.mix.event

import mobi.elrozo.livemit.libs.CounterFactory
import mobi.elrozo.mix.config.AdTestEnv
import mobi.elrozo.mix.config.info.AdEvent.EventType
import mobi.elrozo.mix.config.info.AdOptions
import mobi.elrozo.mix.config.info.AdParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import mobi.elrozo.AppTestRunner

@RunWith(AppTestRunner::class)
class AdEventManagerTest {
    @Before
    fun setUp() {
        // Every test needs AdTestEnv started before AdEventManager or its counters are used.
        AdTestEnv.start()
    }

    @Test
    fun eventsCountPerDayAndInTotalAndStampTheirTime() {
        // A type of its own, since the totals are kept for good.
        val type = "COUNTED_${System.nanoTime()}"
        // The group is set after construction, so counts can be asked for by group and type as
        // well as by unit code.
        val unit = AdParameter("unit-$type", type, "").apply { group = "adMob" }
        val options = AdOptions("Test", type)
        val started = System.currentTimeMillis()

        // A burst: each event counts in its own IO coroutine, all on the same keys.
        repeat(200) { AdEventManager.addEvent(EventType.E_AD_LOAD, unit, options) }
        AdEventManager.addEvent(EventType.E_AD_SHOW, unit, options)
        AdEventManager.addEvent(EventType.E_AD_SHOW_REUSABLE, unit, options)
        AdEventManager.addEvent(EventType.E_AD_CLICK, unit, options)
        AdEventManager.addEvent(EventType.E_AD_CLOSE, unit, options)
        // The stamps are asserted before awaitEvents, so the test expects addEvent to set them
        // before it returns.
        assertTrue(AdEventManager.getLastLoadTime("adMob", type) >= started)
        assertTrue(AdEventManager.getLastShowTime(type = type) >= started)
        assertTrue(AdEventManager.getLastCloseTime(type) >= started)
        // A group that had no event reads 0, not the adMob stamp of the same type.
        assertEquals(0L, AdEventManager.getLastShowTime("appLovin", type))
        AdTestEnv.awaitEvents()

        // 200 loads race on the same keys; a lost update would show up as a count below 200.
        assertEquals(200L, AdEventManager.getDailyLoadCount(code = unit.code))
        assertEquals(200L, AdEventManager.getDailyLoadCount("adMob", type))
        assertEquals(200L, AdEventManager.getLoadCount(type = type))
        // Only the E_AD_SHOW event is expected in the show count; the reusable show adds nothing
        // to it.
        assertEquals(1L, AdEventManager.getShowCount(type = type))
        assertEquals(1L, AdEventManager.getDailyClickCount(type = type))
        assertEquals(1L, AdEventManager.getCloseCount(type))
        assertEquals(0L, AdEventManager.getDailyClickCount("appLovin", type))
    }

    @Test
    fun dayCountersRestartWhenTheDayChanges() {
        var day = "day-1"
        // The lambda reads the local day on every call, so changing day below changes the day the
        // counters see.
        val factory = CounterFactory { day }
        val key = "E_AD_LOAD.N.N.day-${System.nanoTime()}"

        factory.get(key).refresh().increment()
        factory.get(key).refresh().increment()
        // refresh is called before each read and increment so that the counter can notice a
        // changed day.
        assertEquals(2L, factory.get(key).refresh().mCount)
        day = "day-2"
        // Once the day changes, refresh brings the same key back to 0.
        assertEquals(0L, factory.get(key).refresh().mCount)
        factory.get(key).refresh().increment()
        // Read without refresh, straight after the increment on the new day.
        assertEquals(1L, factory.get(key).mCount)
    }
}
