// Stand-in for Play services' Task (not served here), as ML Kit's stand-in answers: a finished
// result, handed to success listeners on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

/**
 * Always succeeds, unlike a Play services Task, which can fail.
 */
class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
        return this
    }
}
