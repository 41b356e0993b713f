package callbacks

interface StatusCallback {
    fun onCancelled(p0: Int)
}
