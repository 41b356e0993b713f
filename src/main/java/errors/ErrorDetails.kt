package errors

/**
 * code names the failure, for example "Clear Failed"; message is the Throwable's own.
 */
class ErrorDetails(@JvmField val code: String, message: String?) : Throwable(message)
