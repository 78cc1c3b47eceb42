/*
 * Shares ViewModels among lifecycle owners by scope string. shareViewModels finds or creates a
 * VMStore in the global viewModelCache, registers the calling owner, and returns a lazy ViewModel
 * resolved from that store through the application-wide AndroidViewModelFactory. Each VMStore
 * watches its owners' lifecycles. When the last one is destroyed, it clears its ViewModels and
 * leaves the cache, so the next request with that scope starts with a new store.
 */
package mobi.elrozo.toolkit.extends_

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import mobi.elrozo.toolkit.usecase.ISetupInitializer

val viewModelCache: HashMap<String, VMStore> = HashMap()

val viewModelFactory: ViewModelProvider.Factory by lazy {
    // Read lazily on first use, so ISetupInitializer.APPLICATION must already be set by then.
    ViewModelProvider.AndroidViewModelFactory.getInstance(ISetupInitializer.APPLICATION)
}

/**
 * A ViewModelStore shared by the screens that register with it. When the last of them is
 * destroyed, the store is cleared and leaves the cache.
 */
class VMStore : ViewModelStoreOwner {
    private val hosts = mutableSetOf<LifecycleOwner>()

    override val viewModelStore: ViewModelStore = ViewModelStore()

    fun register(host: LifecycleOwner) {
        // An owner that is already registered returns here, so each owner gets only one observer.
        if (!hosts.add(host)) return
        host.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event != Lifecycle.Event.ON_DESTROY) return
                source.lifecycle.removeObserver(this)
                hosts.remove(source)
                if (hosts.isEmpty()) {
                    viewModelStore.clear()
                    // The removal matches by value because the store does not keep its scope key.
                    viewModelCache.values.remove(this@VMStore)
                }
            }
        })
    }
}

/**
 * The ViewModel of the store shared under [scope]: every owner asking with the same scope gets the
 * same instance while one of them lives.
 */
inline fun <reified VM : ViewModel> LifecycleOwner.shareViewModels(scope: String): Lazy<VM> {
    val store = viewModelCache.getOrPut(scope) { VMStore() }
    store.register(this)
    return ViewModelLazy(VM::class, { store.viewModelStore }, { viewModelFactory })
}
