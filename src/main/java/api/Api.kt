package api

import com.google.android.gms.tasks.TaskCompletionSource

class ApiClient

/** The service answers through it; the answer becomes the source's result. */
class TaskResultCallback(private val source: TaskCompletionSource<Any?>) {
    /**
     * TaskCompletionSource.setResult throws if the source is already complete, so a second answer
     * fails.
     */
    fun onResult(result: Any?) {
        source.setResult(result)
    }
}
