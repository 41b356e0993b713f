package requests

/** What a FIDO sign request asks the authenticator to sign. */
class RequestOptions(@JvmField val challenge: ByteArray)
