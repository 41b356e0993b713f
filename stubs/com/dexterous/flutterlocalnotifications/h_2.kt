// Stand-in for the notifications plugin's permission listener.
package com.dexterous.flutterlocalnotifications

interface h_2 {
    fun complete(granted: Boolean)

    fun onRequestInProgress()
}
