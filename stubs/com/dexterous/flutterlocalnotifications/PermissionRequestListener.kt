// Stand-in for the notifications plugin's permission listener.
package com.dexterous.flutterlocalnotifications

interface PermissionRequestListener {
    fun complete(granted: Boolean)

    fun onRequestInProgress()
}
