package replies

import errors.ErrorDetails
import handlers.ReplyCallback

class Callbacks {
    companion object {
        @JvmStatic
        fun reportError(callback: ReplyCallback, details: ErrorDetails) {
            // details travels as the failure's exception, so its code can be read back.
            callback.invoke(Result.failure(details))
        }
    }
}
