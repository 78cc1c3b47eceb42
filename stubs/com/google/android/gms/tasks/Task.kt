// Stand-in for the Google Play services Task API (com.google.android.gms.tasks), which Firebase
// returns its results through: a result that arrives later. Listeners run on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T> internal constructor() {
    private val listeners = ArrayList<(Task<T>) -> Unit>()
    private var complete = false
    private var value: T? = null
    private var failure: Exception? = null

    val isSuccessful: Boolean get() = synchronized(this) { complete && failure == null }

    /**
     * Throws while the task runs, and for a task that failed.
     */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = synchronized(this) {
            check(complete) { "Task is not yet complete" }
            // Wraps the failure in IllegalStateException, where Play services throws
            // RuntimeExecutionException.
            failure?.let { throw IllegalStateException(it) }
            value as T
        }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = listen { listener.onComplete(it) }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = listen {
        if (it.isSuccessful) listener.onSuccess(it.result)
    }

    private fun listen(listener: (Task<T>) -> Unit): Task<T> {
        synchronized(this) {
            if (!complete) {
                listeners.add(listener)
                return this
            }
        }
        Handler(Looper.getMainLooper()).post { listener(this) }
        return this
    }

    /**
     * Completes the task on the main looper, from any thread, and runs the listeners added so far.
     */
    internal fun finish(value: T?, failure: Exception?) {
        // Completion waits for the main looper, so reading the result right after finish still
        // throws, unlike TaskCompletionSource, which completes at once.
        Handler(Looper.getMainLooper()).post {
            val waiting = synchronized(this) {
                complete = true
                this.value = value
                this.failure = failure
                ArrayList(listeners).also { listeners.clear() }
            }
            waiting.forEach { it(this) }
        }
    }
}
