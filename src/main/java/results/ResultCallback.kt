package results

interface ResultCallback {
    fun onResult(value: Any?)

    /**
     * MultiHandler turns failure into ErrorDetails with code "Clear Failed".
     */
    fun onClearFailed(failure: Any?)
}
