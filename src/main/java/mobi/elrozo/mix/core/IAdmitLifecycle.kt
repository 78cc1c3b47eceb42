/*
 * Implementers receive each activity lifecycle step through the matching call.
 */
package mobi.elrozo.mix.core

/**
 * The activity lifecycle calls an ad session follows.
 */
interface IAdmitLifecycle {
    fun onCreate()
    fun onResume()
    fun onPause()
    fun onRestart()
    fun onDestroy()
}
