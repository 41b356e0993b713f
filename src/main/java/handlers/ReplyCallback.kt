package handlers

fun interface ReplyCallback {
    /**
     * Through Callbacks.reportError a failure carries ErrorDetails.
     */
    fun invoke(result: Result<Unit>)
}
