// Stand-in for Google Play services' Task API (com.google.android.gms.tasks), part of the stand-in for the
// fused location provider, which cannot run under Robolectric. Only the members the app calls; listeners run
// at once when the task is already complete, else when it completes.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

/** Parameter type of getCurrentLocation; the app passes null. */
abstract class CancellationToken

class Task<T> internal constructor() {
    private var complete = false
    private var result: T? = null
    private var exception: Exception? = null
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (!complete) successListeners += listener else if (exception == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (!complete) failureListeners += listener else exception?.let { listener.onFailure(it) }
        return this
    }

    /** A task completes once; later calls are ignored. */
    internal fun succeed(value: T) {
        if (complete) return
        complete = true
        result = value
        successListeners.forEach { it.onSuccess(value) }
    }

    internal fun fail(e: Exception) {
        if (complete) return
        complete = true
        exception = e
        failureListeners.forEach { it.onFailure(e) }
    }
}
