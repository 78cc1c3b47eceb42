/*
 * Tests FlowBus, a keyed event bus whose subscriptions follow a lifecycle owner. It checks one bus
 * per key, posts reaching registered owners, a receiver that throws yet keeps receiving, and a bus
 * dropped once its last owner is destroyed. Registration and delivery both run on the main looper,
 * so each step is followed by idle() before asserting.
 */
package mobi.elrozo.toolkit.core

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import mobi.elrozo.AppTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class FlowBusTest {

    @Test
    fun postReachesRegisteredOwners() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val owner = controller.get()
        val received = mutableListOf<String>()
        val bus = FlowBus.getOrCreateBus<String>("test.post")
        // The same key gives back the same bus.
        assertSame(bus, FlowBus.getOrCreateBus<String>("test.post"))
        bus.register(owner) { received += it }
        // Idled so the registration has run before anything is posted.
        shadowOf(Looper.getMainLooper()).idle()

        bus.post(owner.lifecycleScope, "a")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a"), received)
    }

    @Test
    fun failingActionKeepsTheSubscription() {
        val owner = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val received = mutableListOf<Int>()
        val bus = FlowBus.getOrCreateBus<Int>("test.error")
        // Value 1 throws inside the action; 2 must still arrive afterwards.
        bus.register(owner) { if (it == 1) error("boom") else received += it }
        shadowOf(Looper.getMainLooper()).idle()

        bus.post(owner.lifecycleScope, 1)
        shadowOf(Looper.getMainLooper()).idle()
        bus.post(owner.lifecycleScope, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2), received)
    }

    @Test
    fun busIsDroppedWhenItsLastOwnerIsDestroyed() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val bus = FlowBus.getOrCreateBus<String>("test.destroy")
        bus.register(controller.get()) { }
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // A new bus for the same key shows that the old one was removed along with its owner.
        assertNotSame(bus, FlowBus.getOrCreateBus<String>("test.destroy"))
    }
}
