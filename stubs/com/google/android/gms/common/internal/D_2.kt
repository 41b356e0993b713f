// Stand-in for Play services' preconditions: each check throws on null and returns its argument.
package com.google.android.gms.common.internal

object D_2 {
    fun <T> f(x: T?): T = x ?: throw NullPointerException("null reference")

    fun <T> d(x: T?): T = f(x)
}
