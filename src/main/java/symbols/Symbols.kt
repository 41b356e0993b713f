package symbols

class Placeholder(private val symbol: String) {
    /**
     * The symbol shows only in toString; markers are told apart by identity.
     */
    override fun toString(): String = symbol
}

interface Receiver {
    fun onSignal(signal: Int)
}
