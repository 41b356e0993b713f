// Stand-in for Play services' remote call: accept runs it on a client and completes source.
package com.google.android.gms.common.api.internal

import com.google.android.gms.tasks.TaskCompletionSource

interface s_2<A, R> {
    fun accept(client: A, source: TaskCompletionSource<R>)
}
