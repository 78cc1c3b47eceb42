/*
 * Caches counters by key under a lock, so a key always returns the same counter; the default tag
 * never changes, so nothing is ever zeroed.
 */
package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.event.AdEventCounter

/**
 * Hands out one stored counter per key. With a tag supplier (such as the day), a counter's refresh
 * zeroes it when the tag has changed; without one the counters are running totals.
 */
class CounterFactory(private val tag: () -> String = { "T" }) {
    private val counters = mutableMapOf<String, AdEventCounter>()

    @Synchronized
    fun get(key: String): AdEventCounter = counters.getOrPut(key) { AdEventCounter(key, tag) }
}
