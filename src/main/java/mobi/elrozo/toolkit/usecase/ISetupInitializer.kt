/*
 * AndroidX Startup initializer with no dependencies that calls initDependencies at app start. It
 * walks from the given context to the Application and stores it in APPLICATION, which the shared
 * ViewModel factory reads. Then it initializes IMMKV and ISPKV and sets up Configs, in that order.
 */
package mobi.elrozo.toolkit.usecase

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.startup.Initializer
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.config.IMMKV
import mobi.elrozo.toolkit.config.ISPKV

class ISetupInitializer : Initializer<Unit> {

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context) {
        initDependencies(context)
    }

    fun initDependencies(context: Context) {
        // Unwrap context wrappers until the Application is reached
        var current: Context? = context
        while (current !is Application) {
            if (current is ContextWrapper) {
                current = current.baseContext
            } else {
                // A context that is not a wrapper falls back to its applicationContext, and a null
                // result ends the loop.
                current = current?.applicationContext
            }
            if (current == null) {
                break
            }
        }
        APPLICATION = current as Application
        IMMKV.initialize(context)
        ISPKV.initialize(context)
        Configs.getOrCreate(context).setup()
    }

    companion object {
        /**
         * Reading this before initDependencies runs throws UninitializedPropertyAccessException.
         */
        lateinit var APPLICATION: Application
    }
}
