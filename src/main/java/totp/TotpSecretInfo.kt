package totp

import com.google.firebase.auth.FirebaseAuth

/**
 * A data class, so equals compares every field, auth included.
 */
data class TotpSecretInfo(
    val secret: String,
    val algorithm: String,
    val codeLength: Int,
    val interval: Int,
    val deadline: Long,
    val session: String,
    val auth: FirebaseAuth
)
