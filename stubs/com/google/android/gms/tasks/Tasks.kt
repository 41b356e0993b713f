// Stand-in for Play services' tasks (play-services-tasks is not served on Maven Central):
// a task completed at once, with a result or an exception.
package com.google.android.gms.tasks

class Task<T> internal constructor() {
    var isSuccessful = false
        internal set

    var exception: Exception? = null
        internal set

    var result: T? = null
        internal set
}

object Tasks {
    fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().apply { setResult(result) }.task

    fun <T> forException(exception: Exception): Task<T> = Task<T>().apply { this.exception = exception }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) {
        task.result = result
        task.isSuccessful = true
    }
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}
