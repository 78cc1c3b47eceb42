/*
 * Drives the app's screens through Robolectric the way the system would, so a test can follow the
 * app from screen to screen. A stack of ActivityControllers holds the screens from bottom to top.
 * start pushes a controller, runs it through setup, pauses the screen below before setup and stops
 * it after, then calls dispatch. dispatch drains the start requests the app recorded and removes
 * finished screens, resuming whatever is revealed. runUntil moves the paused main looper in fixed
 * steps and dispatches after each, so screens opened by timers are picked up. The init block runs
 * before any screen is built, and closeAll ends every screen and the VPN service.
 */
package mobi.elrozo.livemit.pro

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import mobi.elrozo.livemit.proxy.core.OpenVPNService
import mobi.elrozo.mix.AdmitTestRig
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * The part of a phone that Robolectric leaves to the test: like the system's activity manager, it
 * launches the app's launcher activity, starts each activity a screen asks for on top of it, takes
 * finished screens off the stack, and runs the main looper in between.
 */
class PhoneHost(private val app: Application) {
    /**
     * The last entry is the visible screen; entries below it have been stopped unless they were
     * finishing when covered.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    /**
     * Created once per host and destroyed only in closeAll; its onBind result is what every
     * bindService for OpenVPNService receives.
     */
    private val vpnService = Robolectric.buildService(OpenVPNService::class.java).create()

    init {
        // Frames come as the clock moves, as on a phone (left running, Robolectric draws every frame
        // of an animation at once, so a screen's progress would end while it is being created).
        ShadowChoreographer.setPaused(true)
        // A phone starts the app in a new process; Robolectric keeps the process lifecycle of the last test.
        AdmitTestRig.attachProcessLifecycle()
        // A phone's package manager knows the installed app's icon; Robolectric's, once told.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, app.getDrawable(R.mipmap.ic_launcher_round))
        // The system runs the app's VPN service for the screen that binds to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVPNService::class.java), vpnService.get().onBind(Intent(OpenVPNService.START_SERVICE))
        )
    }

    /** Called with a screen just before it is covered by a new one or taken off. */
    var onLeave: (Activity) -> Unit = {}

    /**
     * Null once dispatch has taken the last screen off.
     */
    val top: Activity? get() = stack.lastOrNull()?.get()

    /**
     * The !! fails at once if the package has no launcher activity.
     */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Only explicit intents can be started: the class comes from the intent's component, and an
     * implicit intent fails on the !!.
     */
    fun start(intent: Intent): Activity {
        val below = stack.lastOrNull()
        below?.get()?.let(onLeave)
        // A screen below that is not resumed, for example one already paused, is not driven
        // through pause again.
        if (below != null && below.state().isAtLeast(Lifecycle.State.RESUMED)) below.pause()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent)
        stack += controller
        // setup takes the new screen through create, start and resume; the controller is pushed
        // first, so top already returns it while it is being created.
        controller.setup()
        // A screen below that is already finishing is not stopped here, because dispatch ends it
        // completely.
        if (below != null && !below.get().isFinishing) below.stop()
        // dispatch may call start again, so a chain of screens that each start the next during
        // creation ends with the last one on top.
        dispatch()
        return controller.get()
    }

    /** Runs the main looper in [stepMs] steps until [done] holds; false once [limitMs] have passed. */
    fun runUntil(limitMs: Long = 30_000, stepMs: Long = 100, done: () -> Boolean): Boolean {
        var elapsed = 0L
        dispatch()
        while (!done()) {
            if (elapsed >= limitMs) return false
            shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
            elapsed += stepMs
            dispatch()
        }
        return true
    }

    /** The user leaves the app (home button), and the system notices after its short delay. */
    fun background() {
        // Only the top screen is paused and stopped. Each controller call returns the controller,
        // so the calls chain, and nothing happens on an empty stack.
        stack.lastOrNull()?.pause()?.stop()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }

    /** The user comes back to the app's top screen. */
    fun foreground() {
        // restart then resume matches the stop done in background; dispatch then handles anything
        // the resumed screen started or finished.
        stack.lastOrNull()?.restart()?.resume()
        dispatch()
    }

    /** Ends every screen still on the stack, top first, and the VPN service. */
    fun closeAll() {
        // Each controller is removed before it is ended, so end never sees it still on the stack.
        while (stack.isNotEmpty()) end(stack.removeAt(stack.size - 1))
        vpnService.destroy()
    }

    /**
     * The state is read once, and only the steps the screen has not passed are run. A resumed
     * screen gets pause, stop and destroy; a stopped one (CREATED) gets only destroy; a destroyed
     * one gets nothing.
     */
    private fun end(controller: ActivityController<out Activity>) {
        val state = controller.state()
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
        if (state.isAtLeast(Lifecycle.State.CREATED)) controller.destroy()
    }

    /**
     * The cast needs every screen on the stack to be a LifecycleOwner, as ComponentActivity
     * subclasses are; a plain Activity would throw ClassCastException.
     */
    private fun ActivityController<out Activity>.state() = (get() as LifecycleOwner).lifecycle.currentState

    /** Starts what the screens asked for and takes finished screens off, showing the one below. */
    private fun dispatch() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                start(next)
                continue
            }
            // The search runs from the top, so a finishing screen below the top is found too; it
            // is ended without onLeave and without resuming anything, because it was not visible.
            val finished = stack.lastOrNull { it.get().isFinishing && !it.get().isDestroyed } ?: return
            val wasTop = finished === stack.last()
            if (wasTop) onLeave(finished.get())
            end(finished)
            stack -= finished
            // Only a revealed screen is resumed; if that screen is itself finishing, the next pass
            // of the loop takes it off as well.
            if (wasTop) stack.lastOrNull()?.let { if (!it.get().isFinishing) it.restart().resume() }
        }
    }
}
