// Stand-in for Play services' FIDO client and service. The service, a sign-in service, is not
// rebuilt: it answers a sign request with the request's own challenge as the assertion.
package com.google.android.gms.internal.fido

import api.TaskResultCallback
import requests.RequestOptions

class zzp(@JvmField val service: zzs)

class zzs {
    fun zzc(callback: TaskResultCallback, options: RequestOptions) {
        callback.onResult(options.challenge.copyOf())
    }
}
