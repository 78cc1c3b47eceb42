/*
 * Tests BaseActivity: the order of its init hooks in onCreate, toActivity going either through a
 * loading screen or straight to its target, and the front check that blocks starts in the
 * background. It also tests double back to finish and view models shared by key across activities.
 * HookActivity records each hook it gets and takes a SharedModel under the key TEST; the two empty
 * activities serve only as start targets.
 */
package mobi.elrozo.toolkit.core

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.AndroidViewModel
import mobi.elrozo.toolkit.extends_.shareViewModels
import mobi.elrozo.toolkit.extends_.viewModelCache
import mobi.elrozo.toolkit.model.LoadingModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import mobi.elrozo.AppTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * onCleared sets the flag, so a test can see when the shared store let the model go.
 */
class SharedModel(app: android.app.Application) : AndroidViewModel(app) {
    var cleared = false
    override fun onCleared() {
        cleared = true
    }
}

class HookActivity : BaseActivity() {
    val calls = mutableListOf<String>()
    /**
     * Every HookActivity asks for the model under the same key, TEST.
     */
    val model: SharedModel by shareViewModels("TEST")

    override fun initTheme(savedInstanceState: Bundle?) {
        // super is called so the base theme setup still runs before the hook is recorded.
        super.initTheme(savedInstanceState)
        calls += "theme"
    }

    override fun onInitValue(savedInstanceState: Bundle?) {
        calls += "value"
    }

    override fun onInitToolBar() {
        calls += "toolbar"
    }

    override fun onInitView() {
        calls += "view"
    }

    override fun onInitEvent() {
        calls += "event"
    }

    override fun onAfterViewInit() {
        calls += "afterView"
    }
}

class TargetActivity : AppCompatActivity()
class LoadActivity : AppCompatActivity()

@RunWith(AppTestRunner::class)
class BaseActivityTest {

    @Test
    fun hooksRunInTemplateOrder() {
        // create is enough, since all hooks run during onCreate.
        val activity = Robolectric.buildActivity(HookActivity::class.java).create().get()
        assertEquals(listOf("theme", "value", "toolbar", "view", "event", "afterView"), activity.calls)
    }

    @Test
    fun toActivityGoesThroughLoadingOrStraightToTarget() {
        val activity = Robolectric.buildActivity(HookActivity::class.java).setup().get()
        // The model names TargetActivity as the screen to reach in the end.
        val model = LoadingModel(TargetActivity::class.java, "wait", 1000)
        var route: Boolean? = null

        // The intent block adds an extra and returns true, choosing the loading route; the route
        // callback then gets true.
        activity.toActivity(true, model, LoadActivity::class, { putExtra("X", 1); true }) { route = it }
        val viaLoading = shadowOf(activity).nextStartedActivity
        assertEquals(LoadActivity::class.java.name, viaLoading.component!!.className)
        // The loading screen receives the model and a flag saying it was started from a load.
        assertEquals(model, viaLoading.getSerializableExtra(LoadingModel.KEY_LOADING))
        assertTrue(viaLoading.getBooleanExtra(LoadingModel.KEY_FROM_LOAD, false))
        assertEquals(1, viaLoading.getIntExtra("X", 0))
        assertEquals(true, route)

        // The block returns false, so TargetActivity starts directly without the model, and the
        // route callback gets false.
        activity.toActivity(true, model, LoadActivity::class, { false }) { route = it }
        val direct = shadowOf(activity).nextStartedActivity
        assertEquals(TargetActivity::class.java.name, direct.component!!.className)
        assertFalse(direct.hasExtra(LoadingModel.KEY_LOADING))
        assertEquals(false, route)
    }

    @Test
    fun requireFrontStartsNothingInBackground() {
        val controller = Robolectric.buildActivity(HookActivity::class.java).setup()
        // Paused, so the activity is no longer in front.
        controller.pause()
        var called = false
        // Both calls pass true to require the front; nothing starts and neither callback runs.
        controller.get().toActivity(Intent(controller.get(), TargetActivity::class.java), true) { called = true }
        controller.get().toActivity(true, LoadingModel(TargetActivity::class.java), LoadActivity::class, { true }) { called = true }
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertFalse(called)
    }

    @Test
    fun doubleBackConfirmsOnlyWithinTimeout() {
        val activity = Robolectric.buildActivity(HookActivity::class.java).setup().get()
        var finished = 0
        // The first press inside the 5000 ms window only arms the check; the second one finishes.
        activity.doubleBackToFinish(5000) { finished++ }
        assertEquals(0, finished)
        activity.doubleBackToFinish(5000) { finished++ }
        assertEquals(1, finished)
    }

    @Test
    fun sharedModelLivesUntilLastOwnerIsDestroyed() {
        // Screens of earlier tests still hold the store.
        viewModelCache.clear()
        val first = Robolectric.buildActivity(HookActivity::class.java).setup()
        val second = Robolectric.buildActivity(HookActivity::class.java).setup()
        val model = first.get().model
        // The same key gives both activities the one instance.
        assertSame(model, second.get().model)

        // Destroying the first owner leaves the model cached, because the second still holds it.
        first.pause().stop().destroy()
        assertFalse(model.cleared)
        assertTrue(viewModelCache.containsKey("TEST"))

        second.pause().stop().destroy()
        // The looper is idled first, since the model may be cleared in work queued on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(model.cleared)
        assertFalse(viewModelCache.containsKey("TEST"))
    }
}
