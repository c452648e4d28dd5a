// Stand-in for the Play Core tasks API (not served by any reachable registry): tasks finish at once.
package com.google.android.play.core.tasks

class Task<T>(private val value: T) {
    val isSuccessful = true

    fun getResult(): T = value

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
