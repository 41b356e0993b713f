// Stand-in for Firebase Auth's (obfuscated) server responses; zzaix is the TOTP enrolment
// response.
package com.google.android.gms.internal.firebase_auth_api

open class zzair

class zzaix(
    private val session: String,
    private val interval: Int,
    private val codeLength: Int,
    private val deadline: Long,
    private val algorithm: String,
    private val secret: String
) : zzair() {
    fun zza(): String = session

    fun zzb(): Int = interval

    fun zzc(): Int = codeLength

    fun zzd(): Long = deadline

    fun zze(): String = algorithm

    fun zzf(): String = secret
}
